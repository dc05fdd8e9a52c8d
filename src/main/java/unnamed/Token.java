/*
 * Interface for a token that works like a regex match: it yields the next match, its groups and
 * its group values, plus a destructured view. MatchResultWrapper holds one non-null match and
 * returns it as component1; MatchResultFactory builds the wrapper.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.MatchGroupCollection;

import java.util.List;

public interface Token {

    Token next();

    MatchGroupCollection getGroups();

    MatchResultWrapper getDestructured();

    List getGroupValues();

    final class MatchResultWrapper {

        public final Token match;

        public MatchResultWrapper(Token match) {
            Intrinsics.checkNotNullParameter(match, "match");
            this.match = match;
        }

        public final Token component1() {
            return this.match;
        }
    }

    abstract class MatchResultFactory {

        public static MatchResultWrapper create(Token match) {
            return new MatchResultWrapper(match);
        }
    }

}
