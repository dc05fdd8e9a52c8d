/*
 * Stand-in for the math parser library of the app's maker (com.dorsaren.mathparser), which is not
 * served: the exception its parser throws on a formula it cannot read.
 */
package com.dorsaren.mathparser.math.exception;

public class MathParserException extends Exception {
    public MathParserException(String message) {
        super(message);
    }
}
