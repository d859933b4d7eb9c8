package engine;

/** The signer state a polynomial is made for, holding its hashing helper. */
public final class SignerState {
    public final Object hashing;

    public SignerState(Object hashing) {
        this.hashing = hashing;
    }
}
