/*
 * Immutable holder for email credential inputs: API key, address, action-code URL, password, and a
 * flag marking whether it is for linking.
 */
package unnamed;

public final class EmailCredential {
    public final boolean forLinking;
    public final String apiKey;
    public final String email;
    public final String actionCodeUrl;
    public final String password;

    public EmailCredential(boolean forLinking, String apiKey, String email, String actionCodeUrl, String password) {
        this.forLinking = forLinking;
        this.apiKey = apiKey;
        this.email = email;
        this.actionCodeUrl = actionCodeUrl;
        this.password = password;
    }
}
