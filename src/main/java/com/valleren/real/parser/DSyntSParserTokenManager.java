/*
 * Splits character input into tokens for a parser, with six lexical states that each have their
 * own matcher. getNextToken is the only entry point. It calls BeginToken and runs the matcher for
 * the current state. It then backs the stream up to the end of the longest match and either
 * returns a Token, skips the text, or keeps reading to extend the same token, applying any state
 * change for the matched kind. In DEFAULT, fixed literals are matched by a chain of scan methods
 * that narrow a bit set of candidate kinds one character at a time, and runNfaFrom then rescans
 * the same text with a table-driven NFA and keeps the better result. All lexer state is static and
 * shared, so one input is lexed at a time and ReInit replaces it.
 */
package com.valleren.real.parser;

import java.io.IOException;

/**
 * Every field and method that does work is static, so all instances share one stream and one set
 * of matching state; the constructors only bind the stream and may pick a starting state.
 */
public class DSyntSParserTokenManager implements DSyntSParserConstants
{
    /**
     * Four 64-bit words covering the low byte of a character from 128 up: word (c & 0xff) >> 6,
     * bit c & 63. Words 2 and 3 are all ones and words 0 and 1 are zero, so the test passes
     * exactly when the low byte is 128 to 255. For example 233 selects word 3 and passes, while
     * 256 has low byte 0, selects word 0 and fails.
     */
    static final long[] highCharBits = {
            0L, 0L, -1L, -1L
    };

    /**
     * Lists of NFA state numbers that the add helpers read by index range, inclusive at both ends.
     * For example addStateRange(4, 6) queues states 30, 31 and 32, and addStateRange(10, 12)
     * queues 2, 3 and 5. Changing one entry changes every transition that reads that slot.
     */
    static final int[] nfaStateTable = {
            2, 3, 5, 6, 30, 31, 32, 11, 22, 23, 2, 3, 5, 2, 3,
            7, 5, 12, 13, 15, 18, 19, 21, 25, 26, 28, 4, 6, 8
    };

    /**
     * Fixed image for each token kind, indexed by kind; where the entry is null, makeToken takes
     * the image from the stream instead. The same indices are the bit numbers in the scan masks
     * below, so bit 12 of a mask stands for the kind whose image is ATTR and bit 17 for COORD.
     */
    public static final String[] jjstrLiteralImages = {
            "", null, null, null, null,
            "s1", "I", "II", "III", "IV", "V", "VI", "ATTR", "DESC-ATTR",
            "ENUM-ATTR", "APPEND", "DESC-APPEND", "COORD", "DSYNTS:", "END:",
            null, null, null, null, null, null, null, null,
            ":", "=", "(", ")", "[", "]", null, null, null,
            null, null, null, "<", null, null, null, ">", "=",
            null, null, null, null, null, null, null, null, null
    };

    /**
     * Names for lexical states 0 to 5 in index order; SwitchTo accepts exactly this range.
     */
    public static final String[] lexStateNames = {
            "DEFAULT",  "IN_OUTPUT",  "TAG",  "ATTLIST",  "ATTRVAL",  "ATTCOMM",
    };

    /**
     * State to enter after a match of each kind, with -1 meaning stay. Only kinds 25, 26, 40, 41,
     * 43, 44, 45, 51 and 54 move. For example kind 40, the '<' literal, enters state 2 (TAG), kind
     * 41 enters 3 (ATTLIST), kind 45 enters 4 (ATTRVAL), and kinds 26 and 44 return to 0.
     */
    public static final int[] jjnewLexState = {
            -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, 1, 0, -1,
            -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, 2, 3,
            -1, 5, 0, 4, -1, -1, -1,
            -1, -1, 3, -1, -1, 3
    };

    /**
     * tokenKinds holds the kinds returned as tokens: 0, 5 to 24, 26, 28 to 35, 39 to 41, 44, 45,
     * 49 and 51. skipKinds holds the kinds dropped before the next BeginToken: 1 to 4, 42, 43, 50,
     * 52, 53 and 54. moreKinds holds only 25 and 27, whose text is kept while matching goes on.
     */
    static final long[] tokenKinds = {2871443167641569L
    };
    static final long[] skipKinds = {32664291437969438L
    };
    static final long[] moreKinds = {167772160L
    };

    /**
     * Set by the constructor and by ReInit. The constructor treats a non-null value as a sign that
     * the lexer was already built. Reading itself goes through static ASCII_CharStream calls
     * rather than through this field.
     */
    private static ASCII_CharStream charStream;
    /**
     * Per NFA state, the round in which the state was last queued. addState skips a state whose
     * stamp equals round, so each state is queued at most once per input character without
     * clearing the array; the 34 slots cover state numbers 0 to 33.
     */
    private static final int[] stateRounds = new int[34];
    /**
     * Used as two halves that act as double buffers. The states live for the current character are
     * read from one half while the states for the next character are written into the other, and
     * the halves swap after each character. runNfaFrom uses halves of 34; the smaller NFAs use
     * halves of 2, 3 or 8.
     */
    private static final int[] stateSet = new int[68];
    /**
     * Last character read. Each matcher reads into it and leaves it on the character that ended
     * the attempt, which the error report in getNextToken then uses.
     */
    protected static char curChar;

    /**
     * Current lexical state, 0 to 5. getNextToken changes it after a match through jjnewLexState,
     * and SwitchTo and ReInit set it directly.
     */
    static int lexState = DEFAULT;
    /**
     * State that ReInit(ASCII_CharStream) restores.
     */
    static int initialLexState = DEFAULT;
    /**
     * Write index into stateSet for the next character's states; the NFA loops swap it with their
     * local startsAt to flip halves.
     */
    static int newStateCount;
    /**
     * Stamp compared with stateRounds. It is incremented once per character and reset before it
     * can reach Integer.MAX_VALUE; starting at 0 against zeroed stamps works because it is
     * incremented before first use.
     */
    static int round;
    /**
     * Zero-based position, counted from the token start, of the last character of the best match
     * so far; a match ending at position 3 covers 4 characters.
     */
    static int matchedPos;
    /**
     * Kind of the best match so far, or Integer.MAX_VALUE when there is none. Where two candidates
     * end at the same position, the kind > n guards keep the smaller kind.
     */
    static int matchedKind;

    /**
     * Throws TokenMgrError with code 1 if a stream is already bound, because all state is static;
     * a second input must go through ReInit instead.
     */
    public DSyntSParserTokenManager(ASCII_CharStream input)
    {
        if (charStream != null)
            throw new TokenMgrError(
                    "ERROR: Second call to constructor of static lexer. You must " +
                            "use ReInit() to initialize the static variables.", 1);
        charStream = input;
    }

    /**
     * Binds the stream before SwitchTo runs, so an invalid state throws only after the stream is
     * already bound.
     */
    public DSyntSParserTokenManager(ASCII_CharStream input, int lexState)
    {
        this(input);
        SwitchTo(lexState);
    }

    /**
     * Rebinds the shared lexer to a new stream, restores initialLexState and clears matchedPos and
     * newStateCount. It also resets the round stamps so the new input starts from the same counter
     * values as after resetStateRounds.
     */
    public static void ReInit(ASCII_CharStream input)
    {
        matchedPos = newStateCount = 0;
        lexState = initialLexState;
        charStream = input;
        resetStateRounds();
    }

    /**
     * Switches the state after ReInit, so the given state overrides initialLexState. An
     * out-of-range value throws but leaves the new stream bound.
     */
    public static void ReInit(ASCII_CharStream input, int lexState)
    {
        ReInit(input);
        SwitchTo(lexState);
    }

    /**
     * Sets every stamp to Integer.MIN_VALUE and round to one above that, so no state counts as
     * already queued. The NFA loops call this when round reaches Integer.MAX_VALUE, so the
     * increment never overflows into values that old stamps hold.
     */
    private static final void resetStateRounds()
    {
        round = 0x80000001;
        // Post-decrement in the test visits indices 33 down to 0.
        for (int i = 34; i-- > 0;)
            stateRounds[i] = 0x80000000;
    }

    /**
     * Accepts 0 to 5, the indices of lexStateNames. Any other value throws TokenMgrError with code
     * 2 and leaves the state unchanged. The new state is used from the next matcher dispatch on.
     */
    public static void SwitchTo(int lexState)
    {
        if (lexState >= 6 || lexState < 0)
            throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.",
                    2);
        else
            DSyntSParserTokenManager.lexState = lexState;
    }

    /**
     * Returns one token per call. Each pass of the outer loop begins a new token. A skip kind
     * restarts that loop, a more kind stays in the inner loop and reads on from the matched text,
     * and a token kind returns. Running out of input at BeginToken yields a token of kind EOF
     * rather than an exception.
     */
    public static final Token getNextToken()
    {
        Token matchedToken = null;
        // Number of characters the state's matcher read in the current attempt. It is compared
        // with matchedPos to decide how much to push back.
        int curPos = 0;

        EOFLoop:
        while (true)
        {
            try
            {
                // An IOException from BeginToken means no character is left, so a token of kind
                // EOF is built from the stream's current positions.
                curChar = ASCII_CharStream.BeginToken();
            }
            catch (IOException e)
            {
                matchedKind = EOF;
                return (makeToken());
            }

            for (;;)
            {
                switch (lexState)
                {
                    // Each case first clears the best match, so a kind left over from an earlier
                    // attempt or a more match cannot be returned by mistake.
                    case DEFAULT:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = startDefault();
                        break;
                    case IN_OUTPUT:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = startInOutput();
                        // A character with no better match becomes kind 27, a more kind, so text
                        // in IN_OUTPUT is gathered one character at a time until END: (kind 26)
                        // ends it. For input "EX", startInOutput returns 2 with nothing matched.
                        // Kind 27 is then forced at position 0, and the backup below returns 'X'
                        // to the stream.
                        if (matchedPos == 0 && matchedKind > 27)
                        {
                            matchedKind = 27;
                        }
                        break;
                    case TAG:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = startTag();
                        break;
                    case ATTLIST:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = startAttlist();
                        break;
                    case ATTRVAL:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = startAttrVal();
                        break;
                    case ATTCOMM:
                        matchedKind = Integer.MAX_VALUE;
                        matchedPos = 0;
                        curPos = startAttrComm();
                        break;
                }
                // A kind other than Integer.MAX_VALUE means some match exists. Characters read
                // past it are pushed back: with matchedPos 3 and curPos 6, 6 - 3 - 1 = 2
                // characters go back, leaving the stream just after the fourth character. With
                // curPos equal to matchedPos + 1, nothing is pushed back.
                if (matchedKind != Integer.MAX_VALUE)
                {
                    // give back the characters read beyond the match
                    if (matchedPos + 1 < curPos)
                        ASCII_CharStream.backup(curPos - matchedPos - 1);

                    // tokenKinds, skipKinds and moreKinds are bit sets indexed by kind: word kind
                    // >> 6, bit kind & 63; with one word, kinds must stay below 64.
                    if (((tokenKinds[(matchedKind) >> 6] & (1L << ((matchedKind) & (63)))) != 0L))
                    {
                        // The token is built before the state change, and the new state applies
                        // from the next call on.
                        matchedToken = makeToken();
                        if (jjnewLexState[matchedKind] != -1)
                            lexState = jjnewLexState[matchedKind];
                        return matchedToken;
                    }
                    else if (((skipKinds[(matchedKind) >> 6] & (1L << ((matchedKind) & (63)))) != 0L))
                    {
                        // A skip kind drops the text, applies any state change and starts a fresh
                        // token with a new BeginToken at the next character.
                        if (jjnewLexState[matchedKind] != -1)
                            lexState = jjnewLexState[matchedKind];
                        continue EOFLoop;
                    }
                    // What remains is a more kind. Any state change applies, and matching resumes
                    // in the inner loop with the next character without calling BeginToken again.
                    // Kind 25 enters state 1 this way, and each kind 27 character after it
                    // continues the same pending text.
                    if (jjnewLexState[matchedKind] != -1)
                        lexState = jjnewLexState[matchedKind];
                    // Positions in the next match count from the character read below, so curPos
                    // starts again at 0.
                    curPos = 0;
                    matchedKind = Integer.MAX_VALUE;
                    try
                    {
                        // If no character follows a more kind, the empty catch falls through to
                        // the error report below.
                        curChar = ASCII_CharStream.readChar();
                        continue;
                    }
                    catch (IOException e1) { }
                }
                // No kind matched, so a lexical error is raised at the failing character, or just
                // after the last character when input ran out.
                int error_line = ASCII_CharStream.getEndLine();
                // Line and column of the last character read; they are moved forward below when
                // input has ended.
                int error_column = ASCII_CharStream.getEndColumn();
                String error_after = null;
                boolean EOFSeen = false;
                try
                {
                    // Reads one character ahead only to learn whether input has ended, and gives
                    // it straight back.
                    ASCII_CharStream.readChar();
                    ASCII_CharStream.backup(1);
                }
                catch (IOException e1)
                {
                    EOFSeen = true;
                    // With at most one character read there is no text before the failing
                    // character, so the preceding image is empty.
                    error_after = curPos <= 1 ? "" : ASCII_CharStream.GetImage();
                    // When input has ended, a line terminator as the last character moves the
                    // reported position to column 0 of the next line; any other character moves
                    // the column one past it.
                    if (curChar == '\n' || curChar == '\r')
                    {
                        error_line++;
                        error_column = 0;
                    }
                    else
                        error_column++;
                }
                if (!EOFSeen)
                {
                    // Input remains, so one more character is pushed back before the image is
                    // taken. As in the end-of-input case, a failure on the first character gives
                    // an empty image.
                    ASCII_CharStream.backup(1);
                    error_after = curPos <= 1 ? "" : ASCII_CharStream.GetImage();
                }
                // The error carries whether input ended, the state, the position, the preceding
                // text and the failing character, with code 0, where the constructor and SwitchTo
                // pass 1 and 2.
                throw new TokenMgrError(EOFSeen, lexState, error_line, error_column,
                        error_after, curChar, 0);
            }
        }
    }

    /**
     * Appends nfaStateTable[index] through nfaStateTable[end] without consulting stateRounds. For
     * example, (7, 9) appends states 11, 22 and 23.
     */
    private static final void appendStateRange(int index, int end)
    {
        do
        {
            stateSet[newStateCount++] = nfaStateTable[index];
        }
        while (index++ != end);
    }

    /**
     * Queues state number index for the next character unless it already carries this round's
     * stamp, then stamps it, so a state appears at most once in the half being written.
     */
    private static final void addState(int index)
    {
        if (stateRounds[index] != round)
        {
            stateSet[newStateCount++] = index;
            stateRounds[index] = round;
        }
    }

    /**
     * Queues the two states listed at nfaStateTable[index] and nfaStateTable[index + 1], each
     * through the round check.
     */
    private static final void addStatePair(int index)
    {
        addState(nfaStateTable[index]);
        addState(nfaStateTable[index + 1]);
    }

    /**
     * Same range walk as appendStateRange, but each state goes through addState, so duplicates
     * within a round are dropped; (10, 12) queues states 2, 3 and 5.
     */
    private static final void addStateRange(int k, int end)
    {
        do
        {
            addState(nfaStateTable[k]);
        }
        while (k++ != end);
    }

    /**
     * Two inline addState calls on state numbers themselves, not table indices; (17, 18) queues
     * states 17 and 18.
     */
    private static final void addTwoStates(int k1, int k2)
    {
        if (stateRounds[k1] != round)
        {
            stateSet[newStateCount++] = k1;
            stateRounds[k1] = round;
        }
        if (stateRounds[k2] != round)
        {
            stateSet[newStateCount++] = k2;
            stateRounds[k2] = round;
        }
    }

    /**
     * Builds a token for matchedKind using the stream's current begin and end positions, so it
     * must run after getNextToken has pushed back the excess characters. A fixed image is used
     * where one exists, so kind 12 gets "ATTR" without reading the stream; kinds with a null image
     * take the matched text.
     */
    private static final Token makeToken()
    {
        Token matchedToken = Token.newToken(matchedKind);
        matchedToken.kind = matchedKind;
        String im = jjstrLiteralImages[matchedKind];
        matchedToken.image = im == null ? ASCII_CharStream.GetImage() : im;
        matchedToken.beginLine = ASCII_CharStream.getBeginLine();
        matchedToken.beginColumn = ASCII_CharStream.getBeginColumn();
        matchedToken.endLine = ASCII_CharStream.getEndLine();
        matchedToken.endColumn = ASCII_CharStream.getEndColumn();
        return matchedToken;
    }

    // Runs the DEFAULT-state NFA from the token start and keeps whichever of its
    // match and the literal match found so far is longer.
    private static final int runNfaFrom(int startState, int literalPos)
    {
        // Saves the literal match found by the scan methods, because the NFA run below overwrites
        // the shared fields before the two results are compared.
        int strKind = DSyntSParserTokenManager.matchedKind;
        int strPos = DSyntSParserTokenManager.matchedPos;
        int seenUpto;
        // literalPos is the index of the last character the literal scan read, so seenUpto =
        // literalPos + 1 characters were read. Backing up that many returns to the token start, so
        // the NFA sees the same text from its first character; for literalPos 3, four characters
        // go back.
        ASCII_CharStream.backup(seenUpto = literalPos + 1);
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            // The character just given back must be readable again, so failure here is treated as
            // impossible.
            throw new Error("Internal Error");
        }
        int curPos = 0;
        int startsAt = 0;
        // The live states start in the first half at index 0 and are read downward from i. New
        // states are written into the second half starting at 34.
        newStateCount = 34;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;

        for (;;)
        {
            // Advancing round once per character makes the previous step's stamps stale. The reset
            // at Integer.MAX_VALUE keeps the increment from overflowing.
            if (++round == Integer.MAX_VALUE)
                resetStateRounds();

            // Characters below 64 test bit curChar of a mask, characters 64 to 127 test bit
            // curChar - 64 of a second family of masks, and higher characters go through
            // highCharBits. A state number appears in a branch only where it has a transition for
            // that range.
            if (curChar < 64)
            {
                long r = 1L << curChar;
                do
                {
                    // Each live state is popped from the current half, and the states it leads to
                    // are written to the other half. kind keeps the smallest kind accepted at this
                    // character.
                    switch (stateSet[--i])
                    {
                        case 1:
                            if ((0x3ff280000000000L & r) != 0L)
                            {
                                // Accepting kind 35 here also queues states 30, 31 and 32 so the
                                // match can keep going; state 29 leads to the same triple.
                                if (kind > 35)
                                    kind = 35;
                                addStateRange(4, 6);
                            }
                            else if ((0x100003600L & r) != 0L)
                            {
                                // Kind 1 loops through state 0, so a run of such characters forms
                                // one match.
                                if (kind > 1)
                                    kind = 1;
                                addState(0);
                            }
                            else if (curChar == 47)
                                appendStateRange(7, 9);
                            else if (curChar == 34)
                                addStateRange(10, 12);
                            break;
                        case 29:
                            if ((0x3ff280000000000L & r) != 0L)
                            {
                                if (kind > 35)
                                    kind = 35;
                                addStateRange(4, 6);
                            }
                            break;
                        case 30:
                            if ((0x3ff280000000000L & r) != 0L)
                            {
                                if (kind > 35)
                                    kind = 35;
                                addState(30);
                            }
                            break;
                        case 0:
                            if ((0x100003600L & r) == 0L)
                                break;
                            if (kind > 1)
                                kind = 1;
                            addState(0);
                            break;
                        case 2:
                            // The inverted mask accepts every character below 64 except the
                            // excluded bits and returns to states 2, 3 and 5. Together with its
                            // other ranges, this lets state 2 loop until state 5 sees the closing
                            // 34.
                            if ((~0x400002400L & r) != 0L)
                                addStateRange(10, 12);
                            break;
                        case 4:
                            if ((0x8400000000L & r) != 0L)
                                addStateRange(10, 12);
                            break;
                        // States 31 and 32 work as a pair: 31 loops on its characters, and 32
                        // waits for '=' (61), after which state 33 accepts kind 39 and loops. So
                        // kind 39 needs at least one character after the '='.
                        case 31:
                            if ((0x3ff280000000000L & r) != 0L)
                                addTwoStates(31, 32);
                            break;
                        case 32:
                            if (curChar == 61)
                                addState(33);
                            break;
                        case 33:
                            if ((0x3ff280000000000L & r) == 0L)
                                break;
                            if (kind > 39)
                                kind = 39;
                            addState(33);
                            break;
                        case 5:
                            // A closing 34 accepts kind 34 without queuing any state, so that
                            // match cannot grow further.
                            if (curChar == 34 && kind > 34)
                                kind = 34;
                            break;
                        case 6:
                            if ((0xff000000000000L & r) != 0L)
                                addStateRange(13, 16);
                            break;
                        case 7:
                            if ((0xff000000000000L & r) != 0L)
                                addStateRange(10, 12);
                            break;
                        case 8:
                            if ((0xf000000000000L & r) != 0L)
                                stateSet[newStateCount++] = 9;
                            break;
                        case 9:
                            if ((0xff000000000000L & r) != 0L)
                                addState(7);
                            break;
                        // After '/' (47), states 1 and 10 fork into states 11, 22 and 23. A second
                        // '/' leads through 12, 13 and 15 to kind 2. '*' (42) leads through 24 and
                        // 25 to kind 4 at a later '*' followed by '/'. A second '*' leads through
                        // 16, 17 and 18 to kind 3.
                        case 10:
                            if (curChar == 47)
                                appendStateRange(7, 9);
                            break;
                        case 11:
                            if (curChar == 47)
                                addStateRange(17, 19);
                            break;
                        case 12:
                            if ((~0x2400L & r) != 0L)
                                addStateRange(17, 19);
                            break;
                        // State 13 accepts kind 2 on a character of its mask. State 14 accepts it
                        // on 10 only when state 15 has just seen 13.
                        case 13:
                            if ((0x2400L & r) != 0L && kind > 2)
                                kind = 2;
                            break;
                        case 14:
                            if (curChar == 10 && kind > 2)
                                kind = 2;
                            break;
                        case 15:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 14;
                            break;
                        case 16:
                            if (curChar == 42)
                                addTwoStates(17, 18);
                            break;
                        case 17:
                            if ((~0x40000000000L & r) != 0L)
                                addTwoStates(17, 18);
                            break;
                        case 18:
                            if (curChar == 42)
                                addStateRange(20, 22);
                            break;
                        case 19:
                            if ((~0x840000000000L & r) != 0L)
                                addTwoStates(20, 18);
                            break;
                        case 20:
                            if ((~0x40000000000L & r) != 0L)
                                addTwoStates(20, 18);
                            break;
                        case 21:
                            if (curChar == 47 && kind > 3)
                                kind = 3;
                            break;
                        case 22:
                            if (curChar == 42)
                                stateSet[newStateCount++] = 16;
                            break;
                        case 23:
                            if (curChar == 42)
                                addTwoStates(24, 25);
                            break;
                        case 24:
                            if ((~0x40000000000L & r) != 0L)
                                addTwoStates(24, 25);
                            break;
                        case 25:
                            if (curChar == 42)
                                addStateRange(23, 25);
                            break;
                        case 26:
                            if ((~0x840000000000L & r) != 0L)
                                addTwoStates(27, 25);
                            break;
                        case 27:
                            if ((~0x40000000000L & r) != 0L)
                                addTwoStates(27, 25);
                            break;
                        case 28:
                            if (curChar == 47 && kind > 4)
                                kind = 4;
                            break;
                    }
                }
                while (i != startsAt);
            }
            else if (curChar < 128)
            {
                // For 64 to 127 only the low six bits select the bit, so bit 0 of these masks
                // stands for character 64; 'A' (65) tests bit 1.
                long r = 1L << (curChar & 077);
                do
                {
                    switch (stateSet[--i])
                    {
                        case 1:
                            if ((0x2ffffffe87fffffeL & r) != 0L)
                            {
                                if (kind > 35)
                                    kind = 35;
                                addStateRange(4, 6);
                            }
                            break;
                        case 3:
                            // Only state 3 reacts to '\' (92). It appends states 4, 6 and 8, which
                            // then accept the next character by the tests in their own cases.
                            if (curChar == 92)
                                appendStateRange(26, 28);
                            break;
                        case 4:
                            if ((0x14404410000000L & r) != 0L)
                                addStateRange(10, 12);
                            break;
                        case 2:
                            // State 2 accepts this range except one bit and returns to states 2, 3
                            // and 5.
                            if ((~0x10000000L & r) != 0L)
                                addStateRange(10, 12);
                            break;
                        case 12:
                            // States 12, 17, 19, 20, 24, 26 and 27 accept any character from 64 to
                            // 127 without a mask test.
                            appendStateRange(17, 19);
                            break;
                        case 19:
                        case 20:
                            addTwoStates(20, 18);
                            break;
                        case 17:
                            addTwoStates(17, 18);
                            break;
                        case 24:
                            addTwoStates(24, 25);
                            break;
                        case 26:
                        case 27:
                            addTwoStates(27, 25);
                            break;
                        case 33:
                            if ((0x2ffffffe87fffffeL & r) == 0L)
                                break;
                            if (kind > 39)
                                kind = 39;
                            stateSet[newStateCount++] = 33;
                            break;
                        case 31:
                            if ((0x2ffffffe87fffffeL & r) != 0L)
                                addTwoStates(31, 32);
                            break;
                        case 30:
                            if ((0x2ffffffe87fffffeL & r) != 0L)
                            {
                                if (kind > 35)
                                    kind = 35;
                                addState(30);
                            }
                            break;
                    }
                }
                while (i != startsAt);
            }
            else
            {
                // From 128 up, only the looping states 2, 12, 17, 19, 20, 24, 26 and 27 can
                // continue, and only where highCharBits admits the character. No kind is accepted
                // on such a character in this NFA.
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do
                {
                    switch (stateSet[--i])
                    {
                        default:
                            break;
                        case 2:
                            if ((highCharBits[i2] & l2) != 0L)
                                appendStateRange(10, 12);
                            break;
                        case 12:
                            if ((highCharBits[i2] & l2) != 0L)
                                appendStateRange(17, 19);
                            break;
                        case 19:
                        case 20:
                            if ((highCharBits[i2] & l2) != 0L)
                                addTwoStates(20, 18);
                            break;
                        case 17:
                            if ((highCharBits[i2] & l2) != 0L)
                                addTwoStates(17, 18);
                            break;
                        case 24:
                            if ((highCharBits[i2] & l2) != 0L)
                                addTwoStates(24, 25);
                            break;
                        case 26:
                        case 27:
                            if ((highCharBits[i2] & l2) != 0L)
                                addTwoStates(27, 25);
                            break;
                    }
                }
                while (i != startsAt);
            }

            // A kind accepted at this character becomes the best match ending at curPos, replacing
            // any shorter one; kind is cleared for the next step.
            if (kind != Integer.MAX_VALUE)
            {
                DSyntSParserTokenManager.matchedKind = kind;
                matchedPos = curPos;
                kind = Integer.MAX_VALUE;
            }

            ++curPos;
            // Flips the halves. i takes the end of what was just written, newStateCount takes the
            // old start, and startsAt becomes 34 minus that, which is the start of the half just
            // written. After the first step, new states sit at 34 and up, so startsAt becomes 34
            // and the next writes go from 0. When i equals the new startsAt, nothing was queued
            // and no longer match is possible.
            if ((i = newStateCount) == (startsAt = 34 - (newStateCount = startsAt)))
                break;

            try
            {
                curChar = ASCII_CharStream.readChar();
            }
            catch (IOException e)
            {
                // End of input stops the run with whatever matches were recorded so far.
                break;
            }
        }

        // The NFA match reaches further than the literal one, so it wins, and the stream already
        // sits where the NFA stopped.
        if (matchedPos > strPos)
            return curPos;

        // Otherwise the stream is moved forward to where the literal scan had read, so the stream
        // and the returned count agree. If the literal scan read 4 characters and the NFA stopped
        // after 2, two characters are read again.
        int toRet = Math.max(curPos, seenUpto);
        if (curPos < toRet)
            for (i = toRet - Math.min(curPos, seenUpto); i-- > 0;)
                try
                {
                    curChar = ASCII_CharStream.readChar();
                }
                catch (IOException e)
                {
                    // These characters were read once before, so failure here is treated as
                    // impossible.
                    throw new Error("Internal Error : Please send a bug report.");
                }
        // A longer literal wins outright, and at equal length the smaller kind wins. So ATTR (kind
        // 12) ending at position 3 beats a kind 35 NFA match that also ends at position 3.
        if (matchedPos < strPos)
        {
            DSyntSParserTokenManager.matchedKind = strKind;
            matchedPos = strPos;
        }
        else
        if (matchedPos == strPos && DSyntSParserTokenManager.matchedKind > strKind)
            DSyntSParserTokenManager.matchedKind = strKind;

        return toRet;
    }

    /**
     * NFA for state TAG with states 0 and 1. Both accept kind 41 and continue in state 1, and
     * state 0 admits fewer characters below 64 than state 1. It returns how many characters were
     * read, with matchedPos at the last accepting position.
     */
    private static final int runNfaTag(int startState, int startPos)
    {
        int startsAt = 0;

        // Halves of two slots: states are read from 0 and 1, new states are written from 2, and
        // the swap below uses 2 where runNfaFrom uses 34.
        newStateCount = 2;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;

        for (;;)
        {
            if (++round == Integer.MAX_VALUE)
                resetStateRounds();

            if (curChar < 64)
            {
                long r = 1L << curChar;
                do
                {
                    switch (stateSet[--i])
                    {
                        case 0:
                            if ((0x600000000000L & r) != 0L)
                            {
                                if (kind > 41)
                                    kind = 41;
                                addState(1);
                            }
                            break;
                        case 1:
                            if ((0x3ff600000000000L & r) != 0L)
                            {
                                if (kind > 41)
                                    kind = 41;
                                addState(1);
                            }
                            break;
                    }
                }
                while (i != startsAt);
            }
            else if (curChar < 128)
            {
                long r = 1L << (curChar & 077);
                do
                {
                    switch (stateSet[--i])
                    {
                        case 0:
                        case 1:
                            if ((0x7fffffe87fffffeL & r) != 0L)
                            {
                                if (kind > 41)
                                    kind = 41;
                                addState(1);
                            }
                            break;
                    }
                }
                while (i != startsAt);
            }
            else
            {
                // No state has a transition for characters from 128, so the loop only drains the
                // live states and the run ends after this character.
                do
                {
                    switch (stateSet[--i])
                    {
                        default:
                            break;
                    }
                }
                while (i != startsAt);
            }
            if (kind != Integer.MAX_VALUE)
            {
                matchedKind = kind;
                // startPos also serves as the position counter: it is the match end recorded here
                // and, after the increment, the count returned.
                matchedPos = startPos;
                kind = Integer.MAX_VALUE;
            }
            ++startPos;
            if ((i = newStateCount) == (startsAt = 2 - (newStateCount = startsAt)))
                return startPos;
            try
            {
                curChar = ASCII_CharStream.readChar();
            }
            catch (IOException e)
            {
                return startPos;
            }
        }
    }

    /**
     * Three-state NFA for ATTLIST. Entry state 1 picks by the first character between state 0,
     * which loops with kind 42, and state 2, which loops with kind 49. State 2 is also the resume
     * point after a '-' handled by the literal scan. No state continues on characters from 128.
     */
    private static final int runNfaAttlist(int startState, int startPos)
    {
        int startsAt = 0;

        newStateCount = 3;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;

        for (;;)
        {
            if (++round == Integer.MAX_VALUE)
                resetStateRounds();

            if (curChar < 64)
            {
                long r = 1L << curChar;
                do
                {
                    switch (stateSet[--i])
                    {
                        case 0:
                            if ((0x100002600L & r) != 0L)
                            {
                                kind = 42;
                                addState(0);
                            }
                            break;
                        case 1:
                            if ((0x100002600L & r) != 0L)
                            {
                                if (kind > 42)
                                    kind = 42;
                                addState(0);
                            }
                            else if ((0x600000000000L & r) != 0L)
                            {
                                if (kind > 49)
                                    kind = 49;
                                addState(2);
                            }
                            break;
                        case 2:
                            if ((0x3ff600000000000L & r) != 0L)
                            {
                                if (kind > 49)
                                    kind = 49;
                                addState(2);
                            }
                            break;
                    }
                }
                while (i != startsAt);
            }
            else if (curChar < 128)
            {
                long r = 1L << (curChar & 077);
                do
                {
                    switch (stateSet[--i])
                    {
                        case 1:
                        case 2:
                            if ((0x7fffffe87fffffeL & r) != 0L)
                            {
                                if (kind > 49)
                                    kind = 49;
                                addState(2);
                            }
                            break;
                    }
                }
                while (i != startsAt);
            }
            else
            {
                do
                {
                    switch (stateSet[--i])
                    {
                        default:
                            break;
                    }
                }
                while (i != startsAt);
            }
            if (kind != Integer.MAX_VALUE)
            {
                matchedKind = kind;
                matchedPos = startPos;
                kind = Integer.MAX_VALUE;
            }
            ++startPos;
            if ((i = newStateCount) == (startsAt = 3 - (newStateCount = startsAt)))
                return startPos;
            try
            {
                curChar = ASCII_CharStream.readChar();
            }
            catch (IOException e)
            {
                return startPos;
            }
        }
    }

    /**
     * Eight-state NFA for ATTRVAL. From entry state 1, a character starts one of several runs:
     * state 7 loops with kind 51 and state 0 loops with kind 50. A 34 or 39 opens a quoted run,
     * through states 5 and 6 or 2 and 3, that accepts kind 51 only at the same closing character.
     */
    private static final int runNfaAttrVal(int startState, int startPos)
    {
        int startsAt = 0;

        // Halves of eight slots are used here.
        newStateCount = 8;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;

        for (;;)
        {
            if (++round == Integer.MAX_VALUE)
                resetStateRounds();

            if (curChar < 64)
            {
                long r = 1L << curChar;
                do
                {
                    switch (stateSet[--i])
                    {
                        case 1:
                            if ((0xbfffff7affffd9ffL & r) != 0L)
                            {
                                if (kind > 51)
                                    kind = 51;
                                addState(7);
                            }
                            else if ((0x100002600L & r) != 0L)
                            {
                                if (kind > 50)
                                    kind = 50;
                                addState(0);
                            }
                            else if (curChar == 34)
                                addTwoStates(5, 6);
                            else if (curChar == 39)
                                addTwoStates(2, 3);
                            break;
                        case 7:
                            if ((0xbfffff7affffd9ffL & r) != 0L)
                            {
                                if (kind > 51)
                                    kind = 51;
                                addState(7);
                            }
                            break;
                        case 0:
                            if ((0x100002600L & r) == 0L)
                                break;
                            if (kind > 50)
                                kind = 50;
                            addState(0);
                            break;
                        case 2:
                            if ((~0x8000000000L & r) != 0L)
                                addTwoStates(2, 3);
                            break;
                        case 3:
                            if (curChar == 39 && kind > 51)
                                kind = 51;
                            break;
                        case 4:
                            if (curChar == 34)
                                addTwoStates(5, 6);
                            break;
                        case 5:
                            if ((~0x400000000L & r) != 0L)
                                addTwoStates(5, 6);
                            break;
                        case 6:
                            if (curChar == 34 && kind > 51)
                                kind = 51;
                            break;
                    }
                }
                while (i != startsAt);
            }
            else if (curChar < 128)
            {
                long r = 1L << (curChar & 077);
                do
                {
                    switch (stateSet[--i])
                    {
                        case 1:
                        case 7:
                            if (kind > 51)
                                kind = 51;
                            addState(7);
                            break;
                        case 2:
                            // appendStateRange(0, 1) reads nfaStateTable[0] and [1], which are
                            // states 2 and 3, the same pair the below-64 branch queues with
                            // addTwoStates; (2, 3) likewise yields states 5 and 6.
                            appendStateRange(0, 1);
                            break;
                        case 5:
                            appendStateRange(2, 3);
                            break;
                    }
                }
                while (i != startsAt);
            }
            else
            {
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do
                {
                    switch (stateSet[--i])
                    {
                        case 2:
                            if ((highCharBits[i2] & l2) != 0L)
                                appendStateRange(0, 1);
                            break;
                        case 5:
                            if ((highCharBits[i2] & l2) != 0L)
                                appendStateRange(2, 3);
                            break;
                        case 1:
                        case 7:
                            if ((highCharBits[i2] & l2) != 0L)
                            {
                                if (kind > 51)
                                    kind = 51;
                                addState(7);
                            }
                            break;
                    }
                }
                while (i != startsAt);
            }
            if (kind != Integer.MAX_VALUE)
            {
                matchedKind = kind;
                matchedPos = startPos;
                kind = Integer.MAX_VALUE;
            }
            ++startPos;
            if ((i = newStateCount) == (startsAt = 8 - (newStateCount = startsAt)))
                return startPos;
            try
            {
                curChar = ASCII_CharStream.readChar();
            }
            catch (IOException e)
            {
                return startPos;
            }
        }
    }

    /**
     * Three-state NFA for ATTCOMM. States 0 and 1 accept kind 52 on any character except 45 ('-'),
     * the only bit cleared in their below-64 mask. A '-' from state 1 leads to state 2, which
     * accepts kind 53 on the same characters. Every run therefore stops just before a '-', so
     * startAttrComm can check the next two characters for the closing pair.
     */
    private static final int runNfaAttrComm(int startState, int startPos)
    {
        int startsAt = 0;

        newStateCount = 3;
        int i = 1;
        stateSet[0] = startState;
        int kind = Integer.MAX_VALUE;

        for (;;)
        {
            if (++round == Integer.MAX_VALUE)
                resetStateRounds();

            if (curChar < 64)
            {
                long r = 1L << curChar;
                do
                {
                    switch (stateSet[--i])
                    {
                        // A kind 52 run ends when a '-' arrives, because no state queues anything
                        // for it here.
                        case 0:
                            if ((~0x200000000000L & r) != 0L)
                            {
                                if (kind > 52)
                                    kind = 52;
                                addState(0);
                            }
                            break;
                        case 1:
                            if ((~0x200000000000L & r) != 0L)
                            {
                                if (kind > 52)
                                    kind = 52;
                                addState(0);
                            }
                            else if (curChar == 45)
                                addState(2);
                            break;
                        case 2:
                            if ((~0x200000000000L & r) != 0L)
                            {
                                if (kind > 53)
                                    kind = 53;
                                addState(2);
                            }
                            break;
                    }
                }
                while (i != startsAt);
            }
            else if (curChar < 128)
            {
                long r = 1L << (curChar & 077);
                do
                {
                    switch (stateSet[--i])
                    {
                        case 0:
                        case 1:
                            if (kind > 52)
                                kind = 52;
                            addState(0);
                            break;
                        case 2:
                            if (kind > 53)
                                kind = 53;
                            stateSet[newStateCount++] = 2;
                            break;
                    }
                }
                while (i != startsAt);
            }
            else
            {
                int i2 = (curChar & 0xff) >> 6;
                long l2 = 1L << (curChar & 077);
                do
                {
                    switch (stateSet[--i])
                    {
                        case 0:
                        case 1:
                            if ((highCharBits[i2] & l2) != 0L)
                            {
                                if (kind > 52)
                                    kind = 52;
                                addState(0);
                            }
                            break;
                        case 2:
                            if ((highCharBits[i2] & l2) != 0L)
                            {
                                if (kind > 53)
                                    kind = 53;
                                stateSet[newStateCount++] = 2;
                            }
                            break;
                    }
                }
                while (i != startsAt);
            }
            if (kind != Integer.MAX_VALUE)
            {
                matchedKind = kind;
                matchedPos = startPos;
                kind = Integer.MAX_VALUE;
            }
            ++startPos;
            if ((i = newStateCount) == (startsAt = 3 - (newStateCount = startsAt)))
                return startPos;
            try
            {
                curChar = ASCII_CharStream.readChar();
            }
            catch (IOException e)
            {
                return startPos;
            }
        }
    }

    /**
     * Dispatches on the first character. Single-character literals record their kind at position 0
     * and go straight to runNfaFrom, so the NFA can still find a longer match. Letters that begin
     * longer literals go to startDefaultLetter with the set of kinds they can start, and every
     * other character goes to the NFA alone.
     */
    private static final int startDefault()
    {
        switch (curChar)
        {
            case 40:
                matchedKind = 30;
                return runNfaFrom(1, 0);
            case 41:
                matchedKind = 31;
                return runNfaFrom(1, 0);
            case 58:
                matchedKind = 28;
                return runNfaFrom(1, 0);
            case 60:
                matchedKind = 40;
                return runNfaFrom(1, 0);
            case 61:
                matchedKind = 29;
                return runNfaFrom(1, 0);
            case 65:
                // For 'A' (65), the set 36864 has bits 12 and 15, the kinds whose images ATTR and
                // APPEND start with A.
                return startDefaultLetter(36864L);
            case 66:
                return startDefaultLetter(17825792L);
            case 67:
                return startDefaultLetter(131072L);
            case 68:
                // 335872 is bits 13, 16 and 18: DESC-ATTR, DESC-APPEND and DSYNTS:.
                return startDefaultLetter(335872L);
            case 69:
                return startDefaultLetter(8929280L);
            case 73:
                // 'I' is itself the literal of kind 6, recorded at position 0 before the scan
                // looks further. 896 is bits 7, 8 and 9, for II, III and IV.
                matchedKind = 6;
                return startDefaultLetter(896L);
            case 76:
                return startDefaultLetter(2097152L);
            case 79:
                return startDefaultLetter(33554432L);
            case 82:
                return startDefaultLetter(4194304L);
            case 86:
                // 'V' alone is kind 10 and also starts VI, which is bit 11 (2048).
                matchedKind = 10;
                return startDefaultLetter(2048L);
            case 91:
                matchedKind = 32;
                return runNfaFrom(1, 0);
            case 93:
                matchedKind = 33;
                return runNfaFrom(1, 0);
            case 98:
                return startDefaultLetter(17825792L);
            case 101:
                return startDefaultLetter(8388608L);
            case 108:
                return startDefaultLetter(2097152L);
            case 114:
                return startDefaultLetter(4194304L);
            case 115:
                // 's' (115) can only lead to s1, bit 5.
                return startDefaultLetter(32L);
            default:
                return runNfaFrom(1, 0);
        }
    }

    /**
     * Only 'E' (69) can begin a match here: END:, kind 26, bit 26 of 67108864. Any other character
     * returns 1 with nothing matched, which getNextToken turns into a one-character kind 27.
     */
    private static final int startInOutput()
    {
        switch (curChar)
        {
            case 69:
                return scanAfterInOutputE(67108864L);
            default:
                return 1;
        }
    }

    /**
     * TAG has no literals, so the NFA starts from its state 0 at position 0.
     */
    private static final int startTag()
    {
        return runNfaTag(0, 0);
    }

    /**
     * '=' (61) and '>' (62) are one-character literals of kinds 45 and 44 and end the match at
     * once. '-' (45) may begin the two-character kind 43, whose bit is the mask passed on.
     */
    private static final int startAttlist()
    {
        switch (curChar)
        {
            case 45:
                return scanAfterDash(8796093022208L);
            case 61:
                return stopAtPos(0, 45);
            case 62:
                return stopAtPos(0, 44);
            default:
                return runNfaAttlist(1, 0);
        }
    }

    /**
     * ATTRVAL has no literals, so the NFA starts at entry state 1.
     */
    private static final int startAttrVal()
    {
        return runNfaAttrVal(1, 0);
    }

    /**
     * A '-' may begin the two-character kind 54, which is bit 54 of the mask; any other character
     * starts the NFA at state 1.
     */
    private static final int startAttrComm()
    {
        switch (curChar)
        {
            case 45:
                return scanAttrCommAfterDash(18014398509481984L);
            default:
                return runNfaAttrComm(1, 0);
        }
    }

    // Literal matching in the DEFAULT state: each step narrows the bit set of
    // candidate token kinds by the next character.
    private static final int startDefaultLetter(long mask0)
    {
        // Reads the second character. At end of input, runNfaFrom(1, 0) still reports any
        // one-character literal the caller recorded, such as 'I'.
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return runNfaFrom(1, 0);
        }
        // Each case intersects the incoming set with the kinds that continue with this character.
        // A literal that ends here records its kind at position 1, and an unmatched character
        // falls to runNfaFrom(1, 1), which rescans both characters read.
        switch (curChar)
        {
            case 49:
                if ((mask0 & 0x20L) != 0L)
                {
                    matchedKind = 5;
                    matchedPos = 1;
                }
                break;
            case 69:
                return scanAfterLetter(mask0, 19996672L);
            case 73:
                // A second 'I' completes II (kind 7); after 'V' it completes VI (kind 11). The
                // scan continues with 4194560, which keeps bit 8 for III and bit 22. For "III",
                // 896 narrows to 256, and the third 'I' records kind 8 at position 2.
                if ((mask0 & 0x80L) != 0L)
                {
                    matchedKind = 7;
                    matchedPos = 1;
                }
                else if ((mask0 & 0x800L) != 0L)
                {
                    matchedKind = 11;
                    matchedPos = 1;
                }
                return scanAfterLetter(mask0, 4194560L);
            case 78:
                return scanAfterLetter(mask0, 8929280L);
            case 79:
                return scanAfterLetter(mask0, 131072L);
            case 80:
                return scanAfterLetter(mask0, 32768L);
            case 83:
                return scanAfterLetter(mask0, 262144L);
            case 84:
                return scanAfterLetter(mask0, 4096L);
            case 85:
                return scanAfterLetter(mask0, 33554432L);
            case 86:
                if ((mask0 & 0x200L) != 0L)
                {
                    matchedKind = 9;
                    matchedPos = 1;
                }
                break;
            case 101:
                return scanAfterLetter(mask0, 19922944L);
            case 105:
                return scanAfterLetter(mask0, 4194304L);
            case 110:
                return scanAfterLetter(mask0, 8388608L);
        }
        return runNfaFrom(1, 1);
    }

    /**
     * Each return value counts the characters read with nothing recorded: 'E' at end of input
     * gives 1, and 'E' followed by anything other than 'N' gives 2.
     */
    private static final int scanAfterInOutputE(long mask0)
    {
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return 1;
        }
        switch (curChar)
        {
            case 78:
                return scanAfterEN(mask0, 67108864L);
        }
        return 2;
    }

    /**
     * On a second '-' kind 43 is recorded and the NFA continues from state 2; any other character
     * falls back to kind 49 via continueWithSetAttlist.
     */
    private static final int scanAfterDash(long mask0)
    {
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            // At end of input after a single '-', stopLiteralAttlist makes that '-' kind 49 at
            // position 0, and returning 1 says one character was read.
            stopLiteralAttlist(0, mask0);
            return 1;
        }
        switch (curChar)
        {
            case 45:
                // After "--", the NFA from state 2 may accept further characters. If it does, it
                // records kind 49 at a later position, and that longer match replaces kind 43.
                if ((mask0 & 0x80000000000L) != 0L)
                    return advanceWithKindAttlist(1, 43, 2);
                break;
        }
        // For a single '-' followed by another character, stopLiteralAttlist records kind 49 at
        // position 0. The NFA then goes on from state 2 at position 1, with that character already
        // in curChar.
        return continueWithSetAttlist(0, mask0);
    }

    /**
     * A second dash gives kind 54, which returns to ATTLIST.
     */
    private static final int scanAttrCommAfterDash(long mask0)
    {
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            stopLiteralAttrComm(0, mask0);
            return 1;
        }
        switch (curChar)
        {
            case 45:
                if ((mask0 & 0x40000000000000L) != 0L)
                    return stopAtPos(1, 54);
                break;
        }
        // For a '-' followed by something other than '-', the NFA resumes from state 2 at position
        // 1. There kind 53 covers the dash and the characters after it.
        return continueWithSetAttrComm(0, mask0);
    }

    /**
     * Reads the third character, at index 2. The incoming set is first narrowed to the kinds that
     * allow the second character; an empty set means no literal can go on, so the NFA takes over
     * the two characters read.
     */
    private static final int scanAfterLetter(long mask0, long mask1)
    {
        mask1 &= mask0;
        if (mask1 == 0L)
            return runNfaFrom(1, 1);
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return runNfaFrom(1, 1);
        }
        switch (curChar)
        {
            // 'D' after EN completes kind 23 (bit 23) at position 2 and may still continue toward
            // END: (bit 19). Because both 'E' and 'e' and both 'N' and 'n' keep bit 23, all eight
            // case spellings of "end" reach kind 23, but only 'D' can go on to END:.
            case 68:
                if ((mask1 & 0x800000L) != 0L)
                {
                    matchedKind = 23;
                    matchedPos = 2;
                }
                return scanDefaultLiteral3(mask1, 524288L);
            case 70:
                return scanDefaultLiteral3(mask1, 2097152L);
            case 71:
                return scanDefaultLiteral3(mask1, 20971520L);
            case 73:
                // 'I' completes III (kind 8) at position 2. No longer literal starts with III, so
                // the break leads to runNfaFrom(1, 2).
                if ((mask1 & 0x100L) != 0L)
                {
                    matchedKind = 8;
                    matchedPos = 2;
                }
                break;
            case 79:
                return scanDefaultLiteral3(mask1, 131072L);
            case 80:
                return scanDefaultLiteral3(mask1, 32768L);
            case 83:
                return scanDefaultLiteral3(mask1, 73728L);
            case 84:
                return scanDefaultLiteral3(mask1, 34607104L);
            case 85:
                return scanDefaultLiteral3(mask1, 16384L);
            case 89:
                return scanDefaultLiteral3(mask1, 262144L);
            case 100:
                if ((mask1 & 0x800000L) != 0L)
                {
                    matchedKind = 23;
                    matchedPos = 2;
                }
                break;
            case 102:
                return scanDefaultLiteral3(mask1, 2097152L);
            case 103:
                return scanDefaultLiteral3(mask1, 20971520L);
            case 116:
                return scanDefaultLiteral3(mask1, 1048576L);
        }
        return runNfaFrom(1, 2);
    }

    /**
     * Returns 2 or 3, the number of characters read, when the input stops short of END:.
     * getNextToken then forces kind 27 on the first character and pushes the rest back.
     */
    private static final int scanAfterEN(long mask0, long mask1)
    {
        mask1 &= mask0;
        if (mask1 == 0L)
            return 2;
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return 2;
        }
        switch (curChar)
        {
            case 68:
                return scanAfterEND(mask1, 67108864L);
        }
        return 3;
    }

    /**
     * scanDefaultLiteralN reads character N of a DEFAULT literal.
     * Each scan step follows the same pattern, one character deeper, passing its last read index
     * to runNfaFrom on failure.
     */
    private static final int scanDefaultLiteral3(long mask0, long mask1)
    {
        // Same narrowing as in scanAfterLetter, one character deeper. For ATTR the set is already
        // 4096 (bit 12) after 'A' and 'T', and the second 'T' keeps it, since 34607104 includes
        // bit 12.
        mask1 &= mask0;
        if (mask1 == 0L)
            return runNfaFrom(1, 2);
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return runNfaFrom(1, 2);
        }
        switch (curChar)
        {
            // ':' completes END: (kind 19) at position 3.
            case 58:
                if ((mask1 & 0x80000L) != 0L)
                {
                    matchedKind = 19;
                    matchedPos = 3;
                }
                break;
            case 67:
                return scanDefaultLiteral4(mask1, 73728L);
            case 69:
                return scanDefaultLiteral4(mask1, 32768L);
            case 72:
                return scanDefaultLiteral4(mask1, 4194304L);
            case 73:
                return scanDefaultLiteral4(mask1, 16777216L);
            case 77:
                return scanDefaultLiteral4(mask1, 16384L);
            case 78:
                return scanDefaultLiteral4(mask1, 262144L);
            case 80:
                return scanDefaultLiteral4(mask1, 33554432L);
            case 82:
                // 'R' as the fourth character completes ATTR (kind 12) at position 3 and passes
                // bit 17 on for COORD. For ATTR that intersection is empty, so runNfaFrom(1, 3)
                // rescans all four characters.
                if ((mask1 & 0x1000L) != 0L)
                {
                    matchedKind = 12;
                    matchedPos = 3;
                }
                return scanDefaultLiteral4(mask1, 131072L);
            case 84:
                return scanDefaultLiteral4(mask1, 2097152L);
            case 87:
                return scanDefaultLiteral4(mask1, 1048576L);
            case 104:
                return scanDefaultLiteral4(mask1, 4194304L);
            case 105:
                return scanDefaultLiteral4(mask1, 16777216L);
            case 116:
                return scanDefaultLiteral4(mask1, 2097152L);
            case 119:
                return scanDefaultLiteral4(mask1, 1048576L);
        }
        return runNfaFrom(1, 3);
    }

    /**
     * Only ':' (58) after END completes kind 26, ending at position 3 and returning 4 with nothing
     * to push back. Any other fourth character returns 4 with no match, so only the 'E' becomes
     * kind 27 and three characters go back.
     */
    private static final int scanAfterEND(long mask0, long mask1)
    {
        mask1 &= mask0;
        if (mask1 == 0L)
            return 3;
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return 3;
        }
        switch (curChar)
        {
            case 58:
                if ((mask1 & 0x4000000L) != 0L)
                    return stopAtPos(3, 26);
                else
                    return 4;
            default:
                return 4;
        }
    }

    /**
     * Reads the fifth character, at index 4, narrowing the set the same way.
     */
    private static final int scanDefaultLiteral4(long mask0, long mask1)
    {
        mask1 &= mask0;
        if (mask1 == 0L)
            return runNfaFrom(1, 3);
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return runNfaFrom(1, 3);
        }
        switch (curChar)
        {
            // '-' keeps 90112, bits 13, 14 and 16: DESC-ATTR, ENUM-ATTR and DESC-APPEND, whose
            // fifth character is '-'.
            case 45:
                return scanDefaultLiteral5(mask1, 90112L);
            case 68:
                // 'D' completes COORD (kind 17) at position 4.
                if ((mask1 & 0x20000L) != 0L)
                {
                    matchedKind = 17;
                    matchedPos = 4;
                }
                break;
            case 69:
                return scanDefaultLiteral5(mask1, 1048576L);
            case 77:
                return scanDefaultLiteral5(mask1, 2097152L);
            case 78:
                // 'N' or 'n' completes kind 24 at position 4. Upper-case 'N' may also continue
                // APPEND (bit 15) toward its final 'D'.
                if ((mask1 & 0x1000000L) != 0L)
                {
                    matchedKind = 24;
                    matchedPos = 4;
                }
                return scanDefaultLiteral5(mask1, 32768L);
            case 84:
                return scanDefaultLiteral5(mask1, 4456448L);
            case 85:
                return scanDefaultLiteral5(mask1, 33554432L);
            case 101:
                return scanDefaultLiteral5(mask1, 1048576L);
            case 109:
                return scanDefaultLiteral5(mask1, 2097152L);
            case 110:
                if ((mask1 & 0x1000000L) != 0L)
                {
                    matchedKind = 24;
                    matchedPos = 4;
                }
                break;
            case 116:
                return scanDefaultLiteral5(mask1, 4194304L);
        }
        return runNfaFrom(1, 4);
    }

    /**
     * Reads the sixth character, at index 5.
     */
    private static final int scanDefaultLiteral5(long mask0, long mask1)
    {
        mask1 &= mask0;
        if (mask1 == 0L)
            return runNfaFrom(1, 4);
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return runNfaFrom(1, 4);
        }
        switch (curChar)
        {
            // 'A' after the dash keeps the same three kinds, since all of them continue with A.
            case 65:
                return scanDefaultLiteral6(mask1, 90112L);
            case 68:
                // 'D' completes APPEND (kind 15) at position 5.
                if ((mask1 & 0x8000L) != 0L)
                {
                    matchedKind = 15;
                    matchedPos = 5;
                }
                break;
            case 69:
                return scanDefaultLiteral6(mask1, 1048576L);
            case 77:
                return scanDefaultLiteral6(mask1, 4194304L);
            case 79:
                return scanDefaultLiteral6(mask1, 2097152L);
            case 83:
                return scanDefaultLiteral6(mask1, 262144L);
            case 84:
                return scanDefaultLiteral6(mask1, 33554432L);
            case 101:
                return scanDefaultLiteral6(mask1, 1048576L);
            case 109:
                return scanDefaultLiteral6(mask1, 4194304L);
            case 111:
                return scanDefaultLiteral6(mask1, 2097152L);
        }
        return runNfaFrom(1, 5);
    }

    /**
     * Reads the seventh character, at index 6.
     */
    private static final int scanDefaultLiteral6(long mask0, long mask1)
    {
        mask1 &= mask0;
        if (mask1 == 0L)
            return runNfaFrom(1, 5);
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return runNfaFrom(1, 5);
        }
        switch (curChar)
        {
            // ':' completes DSYNTS: (kind 18) or, if bit 18 is gone, kind 25. Kind 25 is a more
            // kind that switches to state IN_OUTPUT.
            case 58:
                if ((mask1 & 0x40000L) != 0L)
                {
                    matchedKind = 18;
                    matchedPos = 6;
                }
                else if ((mask1 & 0x2000000L) != 0L)
                {
                    matchedKind = 25;
                    matchedPos = 6;
                }
                break;
            // 'N' or 'n' completes kind 20 at position 6.
            case 78:
                if ((mask1 & 0x100000L) != 0L)
                {
                    matchedKind = 20;
                    matchedPos = 6;
                }
                break;
            case 79:
                return scanDefaultLiteral7(mask1, 4194304L);
            case 80:
                return scanDefaultLiteral7(mask1, 65536L);
            case 83:
                return scanDefaultLiteral7(mask1, 2097152L);
            case 84:
                // 'T' keeps 24576, bits 13 and 14, since DESC-ATTR and ENUM-ATTR both have T as
                // their seventh character; 'P' keeps bit 16 for DESC-APPEND instead.
                return scanDefaultLiteral7(mask1, 24576L);
            case 110:
                if ((mask1 & 0x100000L) != 0L)
                {
                    matchedKind = 20;
                    matchedPos = 6;
                }
                break;
            case 111:
                return scanDefaultLiteral7(mask1, 4194304L);
            case 115:
                return scanDefaultLiteral7(mask1, 2097152L);
        }
        return runNfaFrom(1, 6);
    }

    /**
     * Reads the eighth character, at index 7.
     */
    private static final int scanDefaultLiteral7(long mask0, long mask1)
    {
        mask1 &= mask0;
        if (mask1 == 0L)
            return runNfaFrom(1, 6);
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return runNfaFrom(1, 6);
        }
        switch (curChar)
        {
            case 80:
                return scanDefaultLiteral8(mask1, 65536L);
            case 83:
                return scanDefaultLiteral8(mask1, 4194304L);
            // 'T' completes kind 21 at position 7 and also carries DESC-ATTR and ENUM-ATTR on
            // toward their final R.
            case 84:
                if ((mask1 & 0x200000L) != 0L)
                {
                    matchedKind = 21;
                    matchedPos = 7;
                }
                return scanDefaultLiteral8(mask1, 24576L);
            case 115:
                return scanDefaultLiteral8(mask1, 4194304L);
            case 116:
                if ((mask1 & 0x200000L) != 0L)
                {
                    matchedKind = 21;
                    matchedPos = 7;
                }
                break;
        }
        return runNfaFrom(1, 7);
    }

    /**
     * Reads the ninth character, at index 8.
     */
    private static final int scanDefaultLiteral8(long mask0, long mask1)
    {
        mask1 &= mask0;
        if (mask1 == 0L)
            return runNfaFrom(1, 7);
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return runNfaFrom(1, 7);
        }
        switch (curChar)
        {
            case 69:
                return scanDefaultLiteral9(mask1, 65536L);
            case 82:
                // 'R' ends DESC-ATTR or ENUM-ATTR at position 8. Both bits never remain together,
                // because only 'D' starts bit 13 and only 'E' starts bit 14.
                if ((mask1 & 0x2000L) != 0L)
                {
                    matchedKind = 13;
                    matchedPos = 8;
                }
                else if ((mask1 & 0x4000L) != 0L)
                {
                    matchedKind = 14;
                    matchedPos = 8;
                }
                break;
            case 84:
                // 'T' or 't' completes kind 22 at position 8.
                if ((mask1 & 0x400000L) != 0L)
                {
                    matchedKind = 22;
                    matchedPos = 8;
                }
                break;
            case 116:
                if ((mask1 & 0x400000L) != 0L)
                {
                    matchedKind = 22;
                    matchedPos = 8;
                }
                break;
        }
        return runNfaFrom(1, 8);
    }

    /**
     * Only DESC-APPEND (bit 16) can still be in the set here, and 'N' moves it toward its last
     * character.
     */
    private static final int scanDefaultLiteral9(long mask0, long mask1)
    {
        mask1 &= mask0;
        if (mask1 == 0L)
            return runNfaFrom(1, 8);
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return runNfaFrom(1, 8);
        }
        switch (curChar)
        {
            case 78:
                return scanDefaultLiteral10(mask1, 65536L);
        }
        return runNfaFrom(1, 9);
    }

    /**
     * 'D' completes DESC-APPEND (kind 16) at position 10, the longest literal. Every path still
     * ends in runNfaFrom, so the NFA's own match is compared against it.
     */
    private static final int scanDefaultLiteral10(long mask0, long mask1)
    {
        mask1 &= mask0;
        if (mask1 == 0L)
            return runNfaFrom(1, 9);
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return runNfaFrom(1, 9);
        }
        switch (curChar)
        {
            case 68:
                if ((mask1 & 0x10000L) != 0L)
                {
                    matchedKind = 16;
                    matchedPos = 10;
                }
                break;
        }
        return runNfaFrom(1, 10);
    }

    /**
     * Records a literal match ending at pos and lets the NFA extend it from the next position.
     */
    private static final int advanceWithKindAttlist(int pos, int kind, int state)
    {
        matchedKind = kind;
        matchedPos = pos;
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            // At end of input the recorded kind stands, and pos + 1 characters count as read.
            return pos + 1;
        }
        return runNfaAttlist(state, pos + 1);
    }

    /**
     * Same as advanceWithKindAttlist, except that it continues in the ATTCOMM NFA.
     */
    private static final int advanceWithKindAttrComm(int pos, int kind, int state)
    {
        matchedKind = kind;
        matchedPos = pos;
        try
        {
            curChar = ASCII_CharStream.readChar();
        }
        catch (IOException e)
        {
            return pos + 1;
        }
        return runNfaAttrComm(state, pos + 1);
    }

    /**
     * stopLiteralAttlist records a fallback kind and names the NFA state to resume from. That NFA
     * then runs with the current character at position pos + 1.
     */
    private static final int continueWithSetAttlist(int pos, long mask0)
    {
        return runNfaAttlist(stopLiteralAttlist(pos, mask0), pos + 1);
    }

    /**
     * Same as continueWithSetAttlist, using stopLiteralAttrComm and the ATTCOMM NFA.
     */
    private static final int continueWithSetAttrComm(int pos, long mask0)
    {
        return runNfaAttrComm(stopLiteralAttrComm(pos, mask0), pos + 1);
    }

    // Records a literal match of the given kind ending at position pos.
    private static final int stopAtPos(int pos, int kind)
    {
        matchedKind = kind;
        matchedPos = pos;
        // Returns pos + 1, the number of characters read, so getNextToken has nothing to push
        // back.
        return pos + 1;
    }

    /**
     * Handles a literal attempt that stopped in its first state. If kind 43 was still a candidate,
     * the text so far becomes kind 49 and the NFA resumes from state 2; otherwise the result is
     * -1.
     */
    private static final int stopLiteralAttlist(int state, long mask)
    {
        switch (state)
        {
            case 0:
                if ((mask & 0x80000000000L) != 0L)
                {
                    matchedKind = 49;
                    return 2;
                }
        }
        return -1;
    }

    /**
     * Like stopLiteralAttlist for bit 54, but it only names resume state 2 and records no kind.
     */
    private static final int stopLiteralAttrComm(int state, long mask)
    {
        switch (state)
        {
            case 0:
                if ((mask & 0x40000000000000L) != 0L)
                    return 2;
        }
        return -1;
    }
}
