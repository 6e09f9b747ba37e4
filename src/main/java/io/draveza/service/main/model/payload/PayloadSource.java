package io.draveza.service.main.model.payload;

/**
 * Something an event carries as its payload.
 */
public interface PayloadSource {
}
