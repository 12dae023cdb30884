// Stand-in for the STOMP client library (ua.naiksoftware.stomp), written from its caller.
package ua.naiksoftware.stomp.dto;

public class StompMessage {
    private final String payload;

    public StompMessage(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
