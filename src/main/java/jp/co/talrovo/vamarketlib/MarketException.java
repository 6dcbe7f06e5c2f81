package jp.co.talrovo.vamarketlib;

/**
 * Failure of a market step (download, storage). Unchecked, so it can pass through methods that
 * declare nothing. Its text is the message alone, as the dialogs and the toast show it.
 */
public class MarketException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public MarketException(String message) {
		super(message);
	}

	@Override
	public String toString() {
		// Returns the message unchanged, so a null message gives a null text.
		return getMessage();
	}

}
