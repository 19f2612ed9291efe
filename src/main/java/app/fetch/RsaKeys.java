package app.fetch;

import java.security.PrivateKey;

// The key the API's answers are decrypted with; MainActivity loads it from the "ir" asset
public final class RsaKeys {
    public static PrivateKey privateKey;
}
