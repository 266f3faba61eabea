package com.valleren.real.parser;

/**
 * The end-of-file kind and the lexical states of DSyntSParserTokenManager, numbered as in its
 * lexStateNames.
 */
public interface DSyntSParserConstants
{
    /**
     * A token kind; the lexical states are a separate numbering, so DEFAULT also being 0 is no
     * clash.
     */
    int EOF = 0;

    int DEFAULT = 0;
    int IN_OUTPUT = 1;
    int TAG = 2;
    int ATTLIST = 3;
    int ATTRVAL = 4;
    int ATTCOMM = 5;
}
