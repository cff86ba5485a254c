/*
 * Numbers each token kind of the Avro IDL lexer and supplies tokenImage, an array indexed by those
 * kinds that holds the printable form of each one. A kind constant and its tokenImage entry agree
 * by position: ARRAY is 12 and tokenImage[12] is the word array in double quotes. Keywords and
 * punctuation keep their surrounding quotes in the image, while the other kinds show their name in
 * angle brackets. The last three constants are numbered apart from the token kinds.
 */
package org.apache.avro.compiler.idl;

public interface IdlConstants {
    /**
     * Kind 0 marks end of input; kinds 1 to 5 have no constant here, only tokenImage entries for
     * space, tab, newline, carriage return and form feed.
     */
    public static final int EOF              = 0;
    public static final int SINGLE_LINE_COMMENT  = 6;
    /**
     * Kinds 7 to 11 have no constants; tokenImage gives 8 as the comment opener and both 10 and 11
     * as the comment closer, while 7 and 9 show only a generic token-of-kind placeholder.
     */
    public static final int ARRAY                = 12;
    public static final int BOOLEAN              = 13;
    public static final int DOUBLE               = 14;
    public static final int ENUM                 = 15;
    public static final int ERROR                = 16;
    public static final int FALSE                = 17;
    public static final int FIXED                = 18;
    public static final int FLOAT                = 19;
    public static final int IDL                  = 20;
    public static final int IMPORT               = 21;
    public static final int INT                  = 22;
    public static final int LONG                 = 23;
    public static final int MAP                  = 24;
    public static final int ONEWAY               = 25;
    public static final int BYTES                = 26;
    public static final int SCHEMA               = 27;
    public static final int STRING               = 28;
    public static final int NULL                 = 29;
    public static final int PROTOCOL             = 30;
    public static final int RECORD               = 31;
    public static final int THROWS               = 32;
    public static final int TRUE                 = 33;
    public static final int UNION                = 34;
    public static final int VOID                 = 35;
    /**
     * Literal kinds run from 36 to 46; every value here must stay aligned with its tokenImage
     * position, so inserting a kind means renumbering each later constant and array entry
     * together.
     */
    public static final int INTEGER_LITERAL             = 36;
    public static final int DECIMAL_LITERAL             = 37;
    public static final int HEX_LITERAL                 = 38;
    public static final int OCTAL_LITERAL               = 39;
    public static final int FLOATING_POINT_LITERAL      = 40;
    public static final int DECIMAL_FLOATING_POINT_LITERAL      = 41;
    public static final int DECIMAL_EXPONENT            = 42;
    public static final int HEXADECIMAL_FLOATING_POINT_LITERAL      = 43;
    public static final int HEXADECIMAL_EXPONENT        = 44;
    public static final int CHARACTER_LITERAL           = 45;
    public static final int STRING_LITERAL              = 46;
    public static final int IDENTIFIER                  = 47;
    public static final int LETTER                      = 48;
    public static final int PART_LETTER                 = 49;
    public static final int LPAREN                      = 50;
    public static final int RPAREN                      = 51;
    public static final int LBRACE                      = 52;
    public static final int RBRACE                      = 53;
    public static final int LBRACK                      = 54;
    public static final int RBRACK                      = 55;
    public static final int COLON                       = 56;
    public static final int SEMICOLON                   = 57;
    public static final int COMMA                       = 58;
    public static final int AT                          = 59;
    public static final int EQUALS                      = 60;
    public static final int DOT                         = 61;
    public static final int LT                          = 62;
    public static final int GT                          = 63;
    public static final int TICK                        = 64;
    /**
     * Kind 65 has no constant, though tokenImage holds an entry for it, so STUFF_TO_IGNORE is 66,
     * the highest kind and the array's last index.
     */
    public static final int STUFF_TO_IGNORE             = 66;
    /**
     * These three reuse 0 to 2, which are also EOF and the first two whitespace kinds, so a bare
     * number does not reveal whether it means one of these or a token kind.
     */
    public static final int DEFAULT                     = 0;
    public static final int DOC_COMMENT                 = 1;
    public static final int MULTI_LINE_COMMENT          = 2;
    /**
     * Holds 67 entries, one per kind 0 to 66, so tokenImage[kind] is in range for every kind
     * constant above; for example tokenImage[SEMICOLON], index 57, is a semicolon wrapped in
     * double quotes. Kinds 10 and 11 share the same image, so an image does not map back to a
     * single kind.
     */
    public static final String[] tokenImage = {
            "<EOF>",
            "\" \"",
            "\"\\t\"",
            "\"\\n\"",
            "\"\\r\"",
            "\"\\f\"",
            "<SINGLE_LINE_COMMENT>",
            "<token of kind 7>",
            "\"/*\"",
            "<token of kind 9>",
            "\"*/\"",
            "\"*/\"",
            "\"array\"",
            "\"boolean\"",
            "\"double\"",
            "\"enum\"",
            "\"error\"",
            "\"false\"",
            "\"fixed\"",
            "\"float\"",
            "\"idl\"",
            "\"import\"",
            "\"int\"",
            "\"long\"",
            "\"map\"",
            "\"oneway\"",
            "\"bytes\"",
            "\"schema\"",
            "\"string\"",
            "\"null\"",
            "\"protocol\"",
            "\"record\"",
            "\"throws\"",
            "\"true\"",
            "\"union\"",
            "\"void\"",
            "<INTEGER_LITERAL>",
            "<DECIMAL_LITERAL>",
            "<HEX_LITERAL>",
            "<OCTAL_LITERAL>",
            "<FLOATING_POINT_LITERAL>",
            "<DECIMAL_FLOATING_POINT_LITERAL>",
            "<DECIMAL_EXPONENT>",
            "<HEXADECIMAL_FLOATING_POINT_LITERAL>",
            "<HEXADECIMAL_EXPONENT>",
            "<CHARACTER_LITERAL>",
            "<STRING_LITERAL>",
            "<IDENTIFIER>",
            "<LETTER>",
            "<PART_LETTER>",
            "\"(\"",
            "\")\"",
            "\"{\"",
            "\"}\"",
            "\"[\"",
            "\"]\"",
            "\":\"",
            "\";\"",
            "\",\"",
            "\"@\"",
            "\"=\"",
            "\".\"",
            "\"<\"",
            "\">\"",
            "\"`\"",
            "\"\\u001a\"",
            "<STUFF_TO_IGNORE>",
    };
}
