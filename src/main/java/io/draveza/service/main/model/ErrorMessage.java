package io.draveza.service.main.model;

/**
 * An SDK message for the collector: a tag and its text.
 */
public class ErrorMessage {
    private final String tag;
    private final String message;

    public ErrorMessage(String tag, String message) {
        this.tag = tag;
        this.message = message;
    }
}
