/*
 * The bot's signature on a remote command, as it arrives in JSON: which key signed it, the signed
 * validity period (epoch milliseconds), a one-time nonce and the Ed25519 signature in Base64.
 * Any part may be missing from the JSON; the signature check refuses such a command.
 */
package eu.mc.sync.logic.model.rest;

/**
 * A remote command's signature.
 */
public class CommandSignatureTO {

    private final String keyId;
    private final Long issuedAt;
    private final Long expiresAt;
    private final String nonce;
    private final String value;

    public CommandSignatureTO(String keyId, Long issuedAt, Long expiresAt, String nonce, String value) {
        this.keyId = keyId;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.nonce = nonce;
        this.value = value;
    }

    public String getKeyId() {
        return keyId;
    }

    /** When the command was signed, in epoch milliseconds; null when missing. */
    public Long getIssuedAt() {
        return issuedAt;
    }

    /** Until when the command may run, in epoch milliseconds; null when missing. */
    public Long getExpiresAt() {
        return expiresAt;
    }

    public String getNonce() {
        return nonce;
    }

    /** The signature, Base64. */
    public String getValue() {
        return value;
    }
}
