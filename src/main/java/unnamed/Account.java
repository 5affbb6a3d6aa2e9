package unnamed;

/** Holds the secret a check task compares with the expected value. */
public class Account {
    public String secret;

    public String getSecret() {
        return secret;
    }
}
