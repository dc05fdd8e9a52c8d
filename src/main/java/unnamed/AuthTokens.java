package unnamed;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Auth tokens.
 */
public abstract class AuthTokens {

  public static final Pattern INVALID_TOKEN_PATTERN =
      Pattern.compile("\\s*error\\s*=\\s*\"?invalid_token\"?");

  /**
   * Returns a new handler for tokens of {@code Authorization} header request type with the
   * scheme {@code Bearer}.
   */
  public static TokenCredential.TokenHandler createTokenHandler() {
    return new BearerTokenHandler();
  }

  /**
   * Handler for the Bearer token type.
   */
  public static final class BearerTokenHandler implements TokenCredential.TokenHandler {

    @Override
    public String getToken(Request request) {
      List<String> authHeaders = request.getHeaders().getAuthorizations();


      if (authHeaders != null) {

        for (String authHeader : authHeaders) {

          if (authHeader.startsWith("Bearer ")) {
            return authHeader.substring(7);
          }
        }
      }
      return null;
    }

    @Override
    public void setToken(Request request, String token) {
      request.getHeaders().setAuthorization("Bearer " + token);
    }

    
  }
}
