/*
 * Wraps the inflated login layout and finds its email and password fields and its sign-in,
 * register, recover and exit buttons once by id, so a screen can use them as fields instead of
 * looking each one up. inflate is the only way to build one; getRoot gives back the inflated tree
 * to put on screen.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.tordador.cuadernoprofesor.R;

/**
 * The views of activity_login.
 */
public final class ActivityLoginBinding {
    private final View root;
    public final TextInputEditText editTextEmail;
    public final TextInputEditText editTextPassword;
    public final Button emailLoginButton;
    public final Button googleSignInButton;
    public final Button alternateLoginButton;
    public final Button registerButton;
    public final Button recoverAccountButton;
    public final Button exitButton;

    /**
     * A view whose id is missing from the layout leaves its field null.
     */
    private ActivityLoginBinding(View root) {
        this.root = root;
        editTextEmail = root.findViewById(R.id.editTextEmail);
        editTextPassword = root.findViewById(R.id.editTextPassword);
        emailLoginButton = root.findViewById(R.id.emailLoginButton);
        googleSignInButton = root.findViewById(R.id.googleSignInButton);
        alternateLoginButton = root.findViewById(R.id.alternateLoginButton);
        registerButton = root.findViewById(R.id.registerButton);
        recoverAccountButton = root.findViewById(R.id.recoverAccountButton);
        exitButton = root.findViewById(R.id.exitButton);
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        // It is inflated with no parent and is not attached, so the caller places the root itself.
        return new ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null, false));
    }

    public View getRoot() {
        return root;
    }
}
