package unnamed;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.http.HttpRequest;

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
  public static Credential.AccessMethod createTokenHandler() {
    return new BearerTokenHandler();
  }

  /**
   * Handler for the Bearer token type.
   */
  public static final class BearerTokenHandler implements Credential.AccessMethod {

    @Override
    public String getAccessTokenFromRequest(HttpRequest request) {
      List<String> authHeaders = request.getHeaders().getAuthorizationAsList();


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
    public void intercept(HttpRequest request, String token) {
      request.getHeaders().setAuthorization("Bearer " + token);
    }

    
  }
}
