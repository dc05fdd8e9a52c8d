/*
 * Stand-in for the math parser of the app's maker (com.dorsaren.mathparser; the app reaches it as
 * unnamed.Preferences), which is not served. It reads the formulas the formula dialog builds once
 * the column references are replaced by numbers: numbers (with a decimal point or comma, and an
 * exponent), + and - (or −), the signs *, x, X and ×, /, ÷ and :, unary plus and minus, ( ) and
 * [ ] for grouping. Anything else is a MathParserException.
 */
package unnamed;

import com.dorsaren.mathparser.math.exception.MathParserException;

public class Preferences {
    private static Preferences instance;

    public static synchronized Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    /** Checks that the formula can be read. */
    public void save(String formula) throws MathParserException {
        evaluate(formula);
    }

    /** The value of the formula. */
    public double evaluate(String formula) throws MathParserException {
        if (formula == null) {
            throw new MathParserException("No formula");
        }
        Parser p = new Parser(formula);
        double value = p.expression();
        p.skipSpaces();
        if (p.pos < p.text.length()) {
            throw new MathParserException("Unexpected '" + p.text.charAt(p.pos) + "' at " + p.pos);
        }
        return value;
    }

    private static final class Parser {
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpaces() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean eat(String chars) {
            skipSpaces();
            if (pos < text.length() && chars.indexOf(text.charAt(pos)) >= 0) {
                pos++;
                return true;
            }
            return false;
        }

        double expression() throws MathParserException {
            double value = term();
            while (true) {
                if (eat("+")) {
                    value += term();
                } else if (eat("-\u2212")) {
                    value -= term();
                } else {
                    return value;
                }
            }
        }

        double term() throws MathParserException {
            double value = factor();
            while (true) {
                if (eat("*x\u00d7X")) {
                    value *= factor();
                } else if (eat("/\u00f7:")) {
                    double divisor = factor();
                    if (divisor == 0) {
                        throw new MathParserException("Division by zero");
                    }
                    value /= divisor;
                } else {
                    return value;
                }
            }
        }

        double factor() throws MathParserException {
            if (eat("+")) {
                return factor();
            }
            if (eat("-\u2212")) {
                return -factor();
            }
            if (eat("(")) {
                double value = expression();
                if (!eat(")")) {
                    throw new MathParserException("Missing ')'");
                }
                return value;
            }
            if (eat("[")) {
                double value = expression();
                if (!eat("]")) {
                    throw new MathParserException("Missing ']'");
                }
                return value;
            }
            skipSpaces();
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.' || text.charAt(pos) == ',')) {
                pos++;
            }
            if (start == pos) {
                throw new MathParserException(pos < text.length() ? "Unexpected '" + text.charAt(pos) + "' at " + pos : "Unexpected end");
            }
            if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
                int mark = pos++;
                if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '+')) {
                    pos++;
                }
                int digits = pos;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                    pos++;
                }
                if (digits == pos) {
                    pos = mark;
                }
            }
            try {
                return Double.parseDouble(text.substring(start, pos).replace(',', '.'));
            } catch (NumberFormatException e) {
                throw new MathParserException("Bad number '" + text.substring(start, pos) + "'");
            }
        }
    }
}
