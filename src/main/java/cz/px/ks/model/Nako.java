package cz.px.ks.model;

/**
 * Result codes: those of the server KS reacts to and those KS sets itself.
 */
public enum Nako {
    OK("0000", "OK"),
    INVALID_SESSION("9001", "Invalid session"),
    LOGIN_FAILED("9501", "Login failed"),
    SEND_ERROR("9502", "Request could not be sent"),
    REQUEST_ENCODING("9503", "Request encoding error"),
    RESPONSE_DECODING("9504", "Response decoding error"),
    COMM_ENDED("9505", "Communication ended"),
    BAD_KODSLU("9506", "Unknown service code"),
    DB_WRITE_ERROR("9507", "Database write error"),
    DB_DELETE_ERROR("9508", "Database delete error");

    public final String code;
    public final String text;

    Nako(String code, String text) {
        this.code = code;
        this.text = text;
    }
}
