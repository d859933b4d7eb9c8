package crypto;

/** A key exchange refused, e.g. for an invalid public value. */
public class ExchangeException extends Exception {
    public ExchangeException(String message) {
        super(message);
    }
}
